import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public class TextBoxHandler implements CommandListener{

	Command[]HandlerMenu;
	TextBox TB;
	
	Vector HandlerClipboard=new Vector();
	int[]HandlerMarker=new int[2];
	String[]sLabel={
		                "Mark","UnMark",                              /*0,1*/
		                "Cut","Copy",                                 /*2,3*/
	                    "Paste-Clipboard","Paste Latest","Copy All"}; /*4,5,6*/
	String[]ListCmdLabel={"Select","Cancel","Delete from List","Clear List"};
	Command[]ListCmd=new Command[4];
	Display D1;
	Object o;
	boolean doOveride=false;
	
	public TextBoxHandler(TextBox TB1, Display Owner1, Object o1, boolean doOveride1 ){ 
		init( TB1,Owner1,o1,doOveride1);
	}
	public void init(TextBox TB1, Display Owner1, Object o1, boolean doOveride1){
		TB=TB1;       D1=Owner1;
		o=o1;         this.doOveride=doOveride1;
		HandlerMenu=new Command[7];
		// Each command's priority equals its index in sLabel, and commandAction picks the branch
		// by matching the label text, so labels must stay unique.
		for(int i=0;i<=6;i++ )
			HandlerMenu[i]=new Command(sLabel[i],Command.ITEM,i);
		//Default Menu Items
		TB.addCommand(HandlerMenu[0]);   //Mark
		for(int i=4;i<=6;i++){
		  TB.addCommand(HandlerMenu[i]);}
		TB.setCommandListener(this);
	}
	public void set(TextBox TB1, Display Owner1, Object o1, boolean doOveride1){
		TB=TB1;       D1=Owner1;
		o=o1;         this.doOveride=doOveride1;
		// Passing the Unmark command resets the menu to only Mark before this handler takes over
		// the new box.
		commandAction(HandlerMenu[1],TB);//unmark
		TB.setCommandListener(this);
	}
	public void remove(TextBox TB1){
		//Remove Menu Items
		for(int i=0;i<=6;i++ )
			TB1.removeCommand(HandlerMenu[i]);
	}
	public void commandAction(Command c,Displayable d ){
		int n=-1;
		TextBox Tb = null;
		String s=c.getLabel();
		
		// List and TextBox labels are matched separately, so a List command is never taken for a
		// TextBox command of the same index.
		if(d instanceof List){
			List Lst=(List)d;
			for(int i=0;i<ListCmdLabel.length;i++)
				if(s.equals(ListCmdLabel[i])){
					n=i;
					break;
				}
			switch(n){
			case 0://select 
				if(Lst.size()>0)
					paste(TB,Lst.getString(Lst.getSelectedIndex()));
				D1.setCurrent(TB); return;
			case 1://cancel 
				D1.setCurrent(TB); return;
			case 2://delete 
				if(true){
					// Removes the entry at the selected row, which the list shows in clipboard order,
					// so of repeated entries the one chosen goes.
					HandlerClipboard.removeElementAt(Lst.getSelectedIndex());
					Lst.delete(Lst.getSelectedIndex());
					if(Lst.size()<1)
						Lst.removeCommand(ListCmd[2]);
					return;
				}
			case 3://clear list
				HandlerClipboard.removeAllElements();
				((List)d).deleteAll();
				((List)d).removeCommand(ListCmd[2]);
				return;
			default:
				return;
			}
		}
		else{//commands of the TextBox itself
			for(int i=0;i<sLabel.length;i++)
				if(s.equals(sLabel[i])){
					n=i;
					Tb=(TextBox)d;
					break;
				}
			switch(n){
			case 0://mark
				HandlerMarker[0]=Tb.getCaretPosition();
				// Text length at mark time; a change in length before cut or copy means the text
				// was edited and the marked range is no longer valid.
				HandlerMarker[1]=Tb.getString().length();
				//the length of the text at mark time, to detect later edits
				System.out.println(HandlerMarker[0]);
				d.removeCommand(c);
				for(int i=1;i<=3;i++ )
					d.addCommand(HandlerMenu[i]);
				break;
			case 1://unmark
				for(int i=1;i<=3;i++ )
					d.removeCommand(HandlerMenu[i]);
				d.addCommand(HandlerMenu[0]);//mark
				break;
			case 2://cut
			case 3://copy
				String temp=Tb.getString();//whole text
				int EndMark=Tb.getCaretPosition();
				
				// With equal marks the menu stays in marked state, so the user can still move the
				// caret and retry.
				if(EndMark==HandlerMarker[0])
					break; // nothing selected, both marks are equal
				else if(EndMark<HandlerMarker[0]){//switch the marks
					// Swaps the two marks without a temporary, e.g. mark 7 and caret 3 give
					// EndMark 10, mark 3, then EndMark 7.
					EndMark+=HandlerMarker[0];
					HandlerMarker[0]=EndMark-HandlerMarker[0];
					EndMark-=HandlerMarker[0];
				}
				for(int i=1;i<=3;i++ )
					d.removeCommand(HandlerMenu[i]);
				d.addCommand(HandlerMenu[0]);
				// The clipboard is filled only if the length is unchanged since marking, and only
				// then does a cut below remove the range.
				if(temp.length()==HandlerMarker[1]){
					System.out.println(HandlerMarker[0] + " " + EndMark);
					HandlerClipboard.addElement(temp.substring(HandlerMarker[0],EndMark));
				}
				if(n==2 && temp.length()==HandlerMarker[1]){	
					// The cut goes to the stored box TB, not to Tb from the event, so both must be
					// the same box.
					TB.setString(temp.substring(0,HandlerMarker[0])+
							temp.substring(EndMark,temp.length()));
				}
				break;
			case 6://copy all
				HandlerClipboard.addElement(Tb.getString());
				break;
			case 4://list
				List L=new List("Clipboard",Choice.IMPLICIT);
				for(int i=0;i<HandlerClipboard.size();i++)
					L.append((String)HandlerClipboard.elementAt(i),null);
				// The list is shown only when there are entries; otherwise the command does
				// nothing visible.
				if(HandlerClipboard.size()>0){
					// Resetting n keeps it away from -1, so the command is not passed on to the
					// owner.
					n=8;
					for(int i=0;i<4;i++){
						if(i<2)
							n=4-i; //OK for Select, CANCEL for Cancel
						else{
							n=8;
						}
						ListCmd[i]=new Command(ListCmdLabel[i],n,i);
						if(i==0)
							L.setSelectCommand(ListCmd[0]);
						else
							L.addCommand(ListCmd[i]);
					}
					L.setCommandListener(this);
					D1.setCurrent(L);
				}
				break;
			case 5://paste last
				if(HandlerClipboard.size()>0)
					paste(Tb,(String)HandlerClipboard.lastElement());
				break;
			}
			// Only commands with unknown labels fall through to the owner listener.
			if(n!=-1)
				return;
		}
		
		//pass unhandled commands on to the owner
		if(doOveride==true){		
			System.out.println("n==");
			((CommandListener)o).commandAction(c,d);
		}
	}

	// Pastes at the caret only what fits the box's remaining capacity.
	private static void paste(TextBox box, String entry){
		box.insert(entry.substring(0,Math.min(entry.length(),box.getMaxSize()-box.size())),box.getCaretPosition());
	}
}
