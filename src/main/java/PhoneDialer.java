import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

/**
 * Handles the message form's commands and the number field's item command, and runs as a Runnable
 * that hides the screen after a short delay.
 */
final class PhoneDialer implements Runnable, CommandListener, ItemCommandListener
{
    // these models get a decimal input field for the number
    private static boolean useDecimalInput = GraphicsUtil.platformName != null && (GraphicsUtil.platformName.indexOf("Nokia6600") >= 0 || GraphicsUtil.platformName.indexOf("Nokia6630") >= 0 || GraphicsUtil.platformName.indexOf("Nokia6260") >= 0);
    /**
     * 1 means idle. dial() raises it while a platform request is in progress, so a second call
     * made during the request does nothing.
     */
    private static int phoneState = 1;
    private static PhoneDialer listener = new PhoneDialer();

    public final void commandAction(Command command, Displayable current)
    {
        // Only the send command (Command.OK) on the message form starts a request. Every other command
        // just returns to the reader canvas below.
        if (current instanceof Form && command.getCommandType() == Command.OK && current.getTitle().equals(Strings.get(117)))
        {
            ReaderCanvas.showScreen(THJava.instance.getCanvas());
            ReaderCanvas.busy = false;
            try
            {
                // Field 0 is the number and field 1 the message text, in the order dial() appends
                // them.
                final String address = ((TextField)((Form)current).get(0)).getString();
                final String contents = ((TextField)((Form)current).get(1)).getString();
                new Thread(new SmsSender(address, contents)).start();
            }
			catch (Error error)
			{
				// Thread creation can fail with an Error. It is shown in a dialog instead of
				// escaping the listener.
				Dialog.create(Strings.get(217), error.toString(), 1, 0, 0);
			}
        }
        ReaderCanvas.showScreen(THJava.instance.getCanvas());
        ReaderCanvas.busy = false;
    }

    /**
     * Dials the given number or sends a message to it. When wireless
     * messaging is available, a form for writing the message is shown instead.
     */
    public static void dial(String number, boolean sms)
    {
        try
        {
            // compose the message in a form when wireless messaging is available
            if (sms && THJava.hasWirelessMessaging)
            {
                Form form;
                (form = new Form(Strings.get(117))).append(new TextField(Strings.get(184), number, 0x40, useDecimalInput ? TextField.DECIMAL : TextField.PHONENUMBER));
                form.append(new TextField(Strings.get(251) + ":", "", 0x200, TextField.ANY));
                form.addCommand(new Command(Strings.get(128), Command.OK, 1));
                form.addCommand(THJava.cmdCancel);
                form.setCommandListener(listener);
                ReaderCanvas.showScreen(form);
                ReaderCanvas.busy = false;
                return;
            }

            if (phoneState == 1)
            {
                phoneState++;
                // let the platform handle the call or message
                THJava.instance.platformRequest((sms ? "sms:" : "tel:") + number);
                // Resetting here and in the catch leaves phoneState at 1 after every call, whether
                // the request succeeded or threw.
                phoneState = 1;
            }
        }
        catch (Exception e)
        {
            phoneState = 1;
            // the call or message did not happen: say so
            Connection.showError(Strings.get(52), e.toString());
        }
    }

    public final void run()
    {
        GraphicsUtil.pause(500);
        ReaderCanvas.showScreen(null);
    }

	public final void commandAction(Command command, Item item)
	{
		// The settings command clears the field it was issued on.
		if (command == THJava.cmdClear)
			((TextField)item).setString("");
	}
}
