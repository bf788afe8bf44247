import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one SMS through the phone's wireless messaging API. It is run on a thread of its own, so
 * the screen that asked for it does not wait; a failure is shown in a dialog.
 */
final class SmsSender implements Runnable
{
    private String number;
    private String text;

    SmsSender(String number, String text)
    {
        this.number = number;
        this.text = text;
    }

    public final void run()
    {
        MessageConnection connection = null;
        try
        {
            // Opening may block, for example while the phone asks the user for permission, which
            // is one reason this runs off the screen's thread.
            connection = (MessageConnection)Connector.open("sms://" + number);
            TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
        }
        catch (Exception e)
        {
            // The dialog shows text 217 as its title and the exception text as its message.
            Dialog.create(Strings.get(217), e.toString(), 1, 0, 0);
        }
        finally
        {
            try
            {
                // The connection is closed on success and on failure; an error from close is
                // ignored.
                if (connection != null) connection.close();
            }
            catch (Exception e) { }
        }
    }
}
