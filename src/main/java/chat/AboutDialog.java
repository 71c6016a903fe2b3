/*
 * Shows a small window naming the server and its version, with components placed at fixed pixel
 * positions, and closes it when OK is pressed or the window is closed.
 */
package chat;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

/**
 * 关于对话框：显示程序名称和版本，按"OK"或关闭窗口即关闭
 */
class AboutDialog extends Dialog
{
    Label about_Label;
    Button ok_Button;

    AboutDialog(Frame parent, boolean modal)
    {
        super(parent, "About", modal);
        setLayout(null);
        // The native peer must exist before insets() reports the real border sizes; without it the
        // sizes below would leave out the frame borders.
        addNotify();
        // Gives a 260 by 96 client area plus whatever the borders take.
        resize(insets().left + insets().right + 260, insets().top + insets().bottom + 96);
        about_Label = new Label("Chat & WhiteBoard Server 1.0", Label.CENTER);
        about_Label.reshape(insets().left + 12, insets().top + 12, 236, 24);
        add(about_Label);
        ok_Button = new Button("OK");
        ok_Button.reshape(insets().left + 100, insets().top + 56, 60, 24);
        add(ok_Button);
    }

    public boolean handleEvent(Event event)
    {
        // OK and the window's close box both end the dialog the same way.
        if (event.id == Event.WINDOW_DESTROY || (event.target == ok_Button && event.id == Event.ACTION_EVENT))
        {
            hide();
            // Returning true marks the event handled so it does not go on to the default handler.
            dispose();
            return true;
        }
        return super.handleEvent(event);
    }
}
