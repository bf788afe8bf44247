import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Builds the full-screen forms of the browser and handles their commands. Kinds: 0 the problem
 * report or feedback, 1 adding or editing a favourite, 2 subscribing a feed, 3 the keys page,
 * 4 the online help links, 5 the about page, and kind + 6 a message the server sends (tag 33).
 *
 * A report is sent as "<SE kind e-mail comment >", the fields encoded as in "<SM ...>". For a
 * problem the server named (tag 36), the request markup it handed over in Connection.target
 * follows it.
 */
final class FormBuilder implements CommandListener {

    /**
     * Why a report is asked for: 1 a page could not be pruned in low memory, 2 the server
     * reported a problem (tag 36), 3 feedback chosen from the Help list.
     */
    static int dialogKind = 0;

    /** The report that sendReport sends; null while none is ready. */
    private static String report = null;

    /** Key characters of the menu shortcuts, and the texts of the entries they choose. */
    private static final String keys = "359*0#1";
    /**
     * keyLabels[i] is the string id for keys.charAt(i). Both arrays must keep the same length,
     * because build reads them with one index.
     */
    private static final int[] keyLabels = {
        59, 38, 25, 80, 30, 110, 149
    };

    private int kind;
    private byte[] data;
    private ListScreen parent;
    // Kind 0: e-mail and comment. Kinds 1 and 2: name and address.
    private TextField nameField;
    private TextField valueField;
    // The name of the favourite being edited; null when a new one is added.
    private String editedName = null;
    /**
     * Stays empty unless addLinks runs, so on other forms the link loop in commandAction matches
     * nothing.
     */
    private Command[] links = new Command[0];
    private String[] linkUrls;

    FormBuilder(int kind, byte[] data, ListScreen parent) {
        this.kind = kind;
        this.data = data;
        this.parent = parent;
    }

    final Displayable build() {
        Form form;
        switch (kind) {
        case 0: {
            // Only a report about pruning or about a server problem gets the explanation text.
            // Feedback does not.
            boolean problem = dialogKind == 1 || dialogKind == 2;
            form = new Form(Strings.get(problem ? 126 : 156));
            if (problem) {
                form.append(new StringItem(null, Strings.get(134)));
            }
            nameField = newField(Strings.get(205), Settings.userEmail, 128, TextField.EMAILADDR);
            valueField = newField(Strings.get(208), "", 512, TextField.ANY);
            form.append(nameField);
            form.append(valueField);
            form.addCommand(new Command(Strings.get(128), Command.OK, 1));
            form.addCommand(THJava.cmdCancel);
            break;
        }
        case 1:
        case 2: {
            String name = null;
            String url = null;
            // On the start page a focused row is the entry to edit or to add; elsewhere the page
            // shown is added. Only a row of the favourites tab is edited, as the menu says.
            if (kind == 1 && THJava.startPageShown && LabelItem.current != null && LabelItem.current.style == 0) {
                name = LabelItem.current.text;
                url = LabelItem.current.url;
                if (Category.activePanel != null && Category.activePanel.mode == 2) {
                    editedName = name;
                }
            } else if (ProtocolHandler.currentPage != null) {
                name = ProtocolHandler.currentPage.getTitle();
                url = ProtocolHandler.currentPage.getUrl();
            }
            // The title tells a feed, an edit and an add apart. editedName is only set for a row
            // of the favourites tab.
            form = new Form(Strings.get(kind == 2 ? 204 : (editedName != null ? 124 : 125)));
            nameField = newField("Name", name, 256, TextField.ANY);
            valueField = newField(Strings.get(59), url, 2048, TextField.URL);
            form.append(nameField);
            form.append(valueField);
            form.addCommand(new Command(Strings.get(48), Command.OK, 1));
            form.addCommand(THJava.cmdCancel);
            break;
        }
        case 3: {
            form = new Form(Strings.get(152));
            for (int i = 0; i < keyLabels.length; i++) {
                form.append(new StringItem(null, keys.charAt(i) + "  " + Strings.get(keyLabels[i]) + "\n"));
            }
            form.addCommand(THJava.cmdBack);
            break;
        }
        case 4: {
            form = new Form(Strings.get(157));
            addLinks(form, new int[] {154, 155}, new String[] {
                "http://browser.example/faq.html", "http://browser.example/support.html"
            });
            break;
        }
        case 5: {
            form = new Form(Strings.get(71));
            form.append(new StringItem(null, Strings.get(58) + "\n"));
            form.append(new StringItem(null, Strings.get(223) + " : "
                    + (ProtocolHandler.appVersion != null ? ProtocolHandler.appVersion : Strings.get(227)) + "\n"));
            addLinks(form, new int[] {153}, new String[] {
                "http://browser.example/license-agreement.html"
            });
            break;
        }
        default: {
            // A server message (tag 33): it is answered like the tag-33 dialogs, OK with
            // "<DR 1>" and Cancel with "<DR 0>".
            form = new Form(Strings.get(58));
            String text = TextFont.decodeString(data);
            form.append(new StringItem(null, text != null ? text : ""));
            form.addCommand(new Command(Strings.get(48), Command.OK, 1));
            form.addCommand(THJava.cmdCancel);
            break;
        }
        }
        form.setCommandListener(this);
        return form;
    }

    /**
     * A text field whose text is cut to the size asked for, so the constructor cannot throw.
     */
    private static TextField newField(String label, String text, int size, int constraints) {
        // Null is treated as empty text.
        if (text == null) {
            text = "";
        }
        if (text.length() > size) {
            text = text.substring(0, size);
        }
        return new TextField(label, text, size, constraints);
    }

    /**
     * Help pages: each link is a command that opens its page, like the rows of the Help list.
     */
    private void addLinks(Form form, int[] labels, String[] urls) {
        // Replaces the links of any earlier call. urls[i] must belong to labels[i].
        links = new Command[labels.length];
        linkUrls = urls;
        for (int i = 0; i < labels.length; i++) {
            // Priorities 1, 2, and so on keep the links in the order given.
            links[i] = new Command(Strings.get(labels[i]), Command.SCREEN, i + 1);
            form.addCommand(links[i]);
        }
        form.addCommand(THJava.cmdBack);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // A favourite or feed is stored before the canvas is shown again: a repaint between the
        // two steps of a rename (command 150) would rebuild the rows and move the focus it removes.
        boolean storing = command.getCommandType() == Command.OK && (kind == 1 || kind == 2);
        if (!storing) {
            ReaderCanvas.showScreen(THJava.instance.getCanvas());
        }
        // Links are SCREEN commands. They are matched before the OK test, which would otherwise
        // treat them as Back or Cancel.
        for (int i = 0; i < links.length; i++) {
            if (command == links[i]) {
                THJava.sendMarkup(Connection.wrapUrl(linkUrls[i]));
                return;
            }
        }
        if (command.getCommandType() != Command.OK) {
            // Back or Cancel: a help page or the feedback form returns to the Help list; a
            // report form opened over its dialog leaves the dialog to choose again.
            if (parent != null) {
                parent.onShow();
            } else if (kind > 5) {
                THJava.instance.handleCommand(115);
            }
            return;
        }
        switch (kind) {
        case 0: {
            String email = nameField.getString();
            // Kept for the next form, as the invitation form keeps it.
            Settings.userEmail = email;
            report = buildReport(email, valueField.getString());
            // Closes the report dialog, if one is open, and sends the report.
            THJava.instance.handleCommand(120);
            break;
        }
        case 1:
        case 2: {
            String name = nameField.getString().trim();
            String url = valueField.getString().trim();
            // An empty address stores nothing. The canvas still has to be shown, because storing
            // skipped that step above.
            if (url.length() == 0) {
                ReaderCanvas.showScreen(THJava.instance.getCanvas());
                return;
            }
            Entry record = new Entry();
            // A blank name falls back to the address.
            record.name = name.length() > 0 ? name : url;
            record.value = url;
            record.timestamp = GraphicsUtil.currentTimeMillis();
            EntryEditor.selectedRecord = record;
            if (kind == 2) {
                // A feed with the same address is replaced.
                Category.handleMenuCommand(4);
            } else if (editedName == null) {
                Category.handleMenuCommand(3);
            } else if (editedName.equals(record.name)) {
                // The same name finds the edited favourite, which is replaced where it stands.
                Category.handleMenuCommand(2);
            } else {
                // Renamed: the new entry is stored, then the focused old one is removed.
                THJava.instance.handleCommand(150);
            }
            // The canvas is shown only now, after the entry is stored.
            ReaderCanvas.showScreen(THJava.instance.getCanvas());
            break;
        }
        default:
            // OK on a server message (kind 6 and up).
            THJava.instance.handleCommand(114);
            break;
        }
    }

    private static String buildReport(String email, String comment) {
        String markup = "<SE " + GraphicsUtil.encodeField(String.valueOf(dialogKind)) + GraphicsUtil.encodeField(email)
                + GraphicsUtil.encodeField(comment) + " >\r\n";
        if (dialogKind == 2 && Connection.target != null) {
            markup += Connection.target;
        }
        return markup;
    }

    /**
     * Shows the report form for the problem the server reported (tag 36).
     */
    static void showReportForm() {
        ReaderCanvas.showScreen(new FormBuilder(0, null, null).build());
    }

    /**
     * Makes the report the untouched form would send: the stored e-mail and no comment.
     */
    static void prepareDefaultReport() {
        report = buildReport(Settings.userEmail, "");
    }

    /**
     * Sends the report, if one is ready, and returns to the canvas. Without a report (Cancel on
     * the report dialog) only the canvas is shown.
     */
    static void sendReport() {
        // The report is cleared before it is sent, so a second call sends nothing.
        if (report != null) {
            String markup = report;
            report = null;
            THJava.sendPageDefault(markup);
        }
        ReaderCanvas.showScreen(THJava.instance.getCanvas());
    }

    /**
     * Gives the bytes back as a String, undecoded: the strings the code hides stay hidden.
     */
    static String Handler1(byte[] bytes) {
        // The platform default charset turns the bytes into characters.
        return new String(bytes);
    }
}
