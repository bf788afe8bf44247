import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The TextEditor shows a full-screen TextBox for editing an input field
 * or for entering a search, address or find text.
 */
public final class TextEditor extends Thread implements CommandListener {
	private InputField source;			// reference to a text field in the layout
	private TextBox textBox;
	public static byte	mode = 0;
	public static String pendingText = "";
	private static ListScreen historyList = null;
	public int screenKind = 0;
	private Command findCommand = null;
	private Command cancelCommand = null;

	public TextEditor(InputField field) {
		super();
		source = field;
		int dataLength = field.text.length;
		// Input is capped at 1024 characters for single-line fields and 5120 for multi-line ones.
		int maxAllocation = field.multiline ? 5120 : 1024;
		if (field.limit > 0) {
			// A field's own limit is lowered to that cap in place, so the field object changes
			// as well.
			if (field.limit > maxAllocation)
				field.limit = maxAllocation;
			maxAllocation = field.limit;
		} else {
			if (dataLength > maxAllocation)
				maxAllocation = dataLength + ((field.multiline) ? 256: 0);
		}
		String s = TextFont.decodeString(field.text);
		int constraint = ( field.mode == 5 ) ? TextField.PASSWORD: TextField.ANY;
		textBox = new TextBox(Strings.get(62), "", maxAllocation, constraint);
		// The device may grant less capacity than requested, so the text is cut to what was
		// actually granted.
		int maxSize = textBox.getMaxSize();
		// This compares the plain string's length, not the raw data length, which counts bytes.
		if (s.length() > maxSize)
			s = s.substring(0, maxSize);
		textBox.setString(s);	// populate the TextBox with the current value
		textBox.addCommand(THJava.cmdOk);
		textBox.addCommand(THJava.cmdBack);
		textBox.addCommand(THJava.cmdClear);
		textBox.setCommandListener(this);
		try{
			// Text box handlers are shared through THJava and re-initialised for each editor
			// instead of being created again.
			if(THJava.TBH == null){
				THJava.TBH = new TextBoxHandler(textBox, Display.getDisplay(THJava.instance), this, true );
			} else {
				THJava.TBH.init(textBox, Display.getDisplay(THJava.instance), this, true);
			}
			if(THJava.TBHT == null){
				THJava.TBHT = new TBHandlerTmplt(textBox, Display.getDisplay(THJava.instance), THJava.TBH, true);
			} else {
				THJava.TBHT.init(textBox, Display.getDisplay(THJava.instance), THJava.TBH, true);
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}


	/**
	 * Constructs a new TextEditor for text entry; the static mode decides
	 * the initial text and whether the history command is offered.
	 * 
	 * @param newMode	not used
	 */
	public TextEditor(byte newMode) {
	
		super();
		source = null;
		String text = "";
		int maxSize;
		textBox = new TextBox(Strings.get(65), "", 2048, TextField.ANY);

		textBox.addCommand(THJava.cmdOk);
		textBox.addCommand(THJava.cmdClear);
		// Only mode 7 fills the box with the pending text.
		if (mode == 7)
			text = pendingText;
		if ((maxSize = textBox.getMaxSize()) < text.length()) {
			text = text.substring(0, maxSize);
		}

		textBox.addCommand(THJava.cmdBack);
		textBox.setString(text);	// populate the TextBox with the current value
		if (ProtocolHandler.store.historyItems.size() > 0) {
			if (mode != 7) {
				// The history command is offered only in mode 1, and only when history exists;
				// pendingText is used up and cleared.
				if (mode == 1) {
					THJava.cmdHistory = new Command(Strings.get(238), Command.OK, 3);
					textBox.addCommand(THJava.cmdHistory);
					if (THJava.editorTextSaved)
						textBox.setString(pendingText);
					pendingText = "";
				}
			}
		}
		textBox.setCommandListener(this);
		try{
			if(THJava.TBH == null){
				THJava.TBH = new TextBoxHandler(textBox, Display.getDisplay(THJava.instance), this, true );
			} else {
				THJava.TBH.init(textBox, Display.getDisplay(THJava.instance), this, true);
			}
			if(THJava.TBHT == null){
				THJava.TBHT = new TBHandlerTmplt(textBox, Display.getDisplay(THJava.instance), THJava.TBH, true);
			} else {
				THJava.TBHT.init(textBox, Display.getDisplay(THJava.instance), THJava.TBH, true);
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	TextEditor() {
		// Kind 11 is the find screen; it has its own commands and run never overwrites its text.
		screenKind = 11;
		String currentUrl = "";
		if (ProtocolHandler.currentPage != null) {
			currentUrl = ProtocolHandler.currentPage.getUrl();
		}
		textBox = new TextBox(Strings.get(282), currentUrl, 2048, TextField.ANY);

		findCommand = new Command(Strings.get(281), Command.OK, 1);
		cancelCommand = new Command(Strings.get(26), Command.BACK, 2);
		textBox.addCommand(findCommand);
		textBox.addCommand(cancelCommand);
		textBox.addCommand(THJava.cmdClear);
		textBox.setCommandListener(this);
	}

	
	public void run() {
		try {
			String s = "";
			// Kind 6 edits the home URL; kinds 7 and 10 edit InputField.pending; kind 4 is address
			// entry. Any other kind edits the source field.
			if (screenKind == 6) {
				textBox.setTitle(Strings.get(65));
				s = THJava.homeUrl;
			} else if (screenKind == 7 || screenKind == 10) {
				textBox.setTitle(Strings.get(65));
				if (InputField.pending != null) {
					s = TextFont.decodeString(InputField.pending.text);
				}
			} else if (screenKind == 4) {
				textBox.setConstraints(TextField.URL);
				textBox.setTitle(Strings.get(59));
				s = "www.";
				if (ProtocolHandler.currentPage != null
						&& ProtocolHandler.currentPage.getUrl() != null
						&& !THJava.startPageShown) {
					s = ProtocolHandler.currentPage.getUrl();
				} else {
					if (InputField.pending != null
							&& InputField.pending.text != null
							&& !TextFont.decodeString(InputField.pending.text).equals("")
							&& !THJava.startPageShown) {
						s = TextFont.decodeString(InputField.pending.text);
					}
				}
				// The text is cut to 2048 characters to fit the box's requested capacity.
				if (s.length() > 2048)
					s= s.substring(0, 2048);
			} else if (source != null) {	// editing an input field
				s = TextFont.decodeString(source.text);
				// Cut as in the constructor, to the capacity the device granted.
				if (s.length() > textBox.getMaxSize())
					s = s.substring(0, textBox.getMaxSize());
			} 
			// While returning from the history list, editorTextSaved keeps the text already in the
			// box; the flag is cleared just below.
			if (!(THJava.editorTextSaved) && screenKind != 11)
				textBox.setString(s);	// populate the TextBox with the current value

			// The history list, if one is open, is closed before the text box is shown again.
			if (historyList != null) {
				ReaderCanvas.busy = false;
				historyList.dismiss();
				historyList = null;
			}
			THJava.editorTextSaved = false;
			ReaderCanvas.showScreen(textBox);
		} catch (OutOfMemoryError oom) {
			THJava.releaseMemory(THJava.memoryReserve, null);
		}
	}

	/**
	 * Returns to the reader canvas unless an input field is being edited.
	 */
	private void returnToCanvas() {
		if (source == null) {
			ReaderCanvas.showScreen(THJava.instance.getCanvas());
		}
	}
	
	public final void commandAction(Command c, Displayable d) {
		THJava.editorReopening = false;
		try {
			if (c == THJava.cmdOk) {
				try {
					String text = textBox.getString();	// retrieve the text
					if (source != null) {
						// Single-line fields turn newlines into spaces before storing.
						if (!source.multiline)
							text = text.replace('\n', ' ');	// constrain to one line
						source.text = TextFont.encode(text);
						// Relaying out the field is wrapped in the owner's save and restore of the
						// clip, so drawing state is not changed.
						source.owner.saveClip();
						source.onLayout();
						source.owner.restoreClip();
						InputField field = source;
						ReaderCanvas.showScreen(THJava.instance.getCanvas());
						String item = field.toMarkup();
						// The text length is sent in hex ahead of the text. For example, 26
						// characters give "1a".
						item += "<tf,"+ Integer.toHexString(text.length()) + "," + text + ">\r\n";
						Settings.loadFlags |= 0x02;
						// Single-line password fields go through a secure Connection that keeps the
						// progress bar when done; all other fields use the default send.
						if (!(field.multiline) && field.mode == 5) {
							try {
								Connection connection = new Connection(item);
								connection.clearOnDone = false;
								connection.secure = true;
								Display.getDisplay(THJava.instance).callSerially(connection);
							} catch (Exception e){}
						} else {
							THJava.sendPageDefault(item);
						}
					} else {
						int kind = screenKind;
						String url = text;
						if (kind == 4 || kind == 7 || kind == 10) {
							if (InputField.pending != null) {
								InputField.pending.text = TextFont.encode(url);
								InputField.pending.onLayout();
							}
							if (kind == 4) {
								if (url != null) {
									url = url.trim();
									if (url.length() > 0)
										THJava.sendPageWithPrefix(Connection.wrapUrl(url), 0);
								}
							} else if (kind == 10) {
								int id = 0;
								// The record id stays 0 unless sbarIndex points inside
								// sbarRecords.
								if (PageStore.sbarIndex != -1 && PageStore.sbarIndex < PageStore.sbarRecords.size())
									id = ((Entry)PageStore.sbarRecords.elementAt(PageStore.sbarIndex)).serverId;
								if (url.length() > 0)
									THJava.sendPageWithPrefix("<GS " + id + " " + url.length() + " " + url + ">\r\n", 4);
							}
						} else if (kind == 6) {
							THJava.homeUrl = url;
							THJava.instance.handleCommand(96);
						}
					}
				} catch (Exception e) { }
				// The canvas is shown even if handling above failed, since the catch is empty.
				ReaderCanvas.showScreen(THJava.instance.getCanvas());
			} else if (c == THJava.cmdGoHome) {
				/* Nothing to do for this command. */
			} else if (c == THJava.cmdHistory) {
				int count;
				// Takes a snapshot of the history addresses; the text typed so far is kept in
				// pendingText for when the box is shown again.
				String list[] = new String[(count = ProtocolHandler.store.historyItems.size())];
				for (int i = 0; i < count; i++)
					list[i] = ((Entry)ProtocolHandler.store.historyItems.elementAt(i)).value;
				if (count > 0) {
					pendingText = textBox.getString();
					returnToCanvas();
					// Set so that run keeps the restored text instead of overwriting it.
					THJava.editorTextSaved = true;
					historyList = new ListScreen(list, Strings.get(255), 0, 0x001F);
					historyList.onShow();
				}
			} else if (c == THJava.cmdCancel) {
				returnToCanvas();
			} else if (c == THJava.cmdBack) {
				ReaderCanvas.showScreen(THJava.instance.getCanvas());
				if (screenKind == 4)
					THJava.reloadPage();
				THJava.instance.getCanvas().repaint();
			} else if (c == THJava.cmdClear) {
				textBox.setString("");
			} else if (c == cancelCommand && screenKind == 11) {
				ReaderCanvas.showScreen(THJava.instance.getCanvas());
			} else if (c == findCommand && screenKind == 11) {
				String query = textBox.getString();
				if(query.length() > 0) {
					// Empty queries are ignored and leave the box open.
					THJava.sendKeyStrokes("<PM 0 "+Integer.toHexString(query.length())+" " + query+">\r\n");
					ReaderCanvas.showScreen(THJava.instance.getCanvas());
				}
			}
		} catch (OutOfMemoryError oom) {
			THJava.releaseMemory(THJava.memoryReserve, null);
			ReaderCanvas.showLowMemoryAlert();
		}
	}
}
