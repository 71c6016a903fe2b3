/*
 * Asks whether to quit. Yes closes this dialog and then hands the parent frame a synthetic
 * WINDOW_DESTROY event, so the frame's own close handling does the actual shutdown. No, or closing
 * this dialog, only closes the dialog. Components sit at fixed pixel positions inside the borders.
 */
package chat;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

/**
 * 退出对话框：询问是否退出服务器；"Yes"如同关闭服务器窗口，"No"只关闭本对话框
 */
class QuitDialog extends Dialog
{
    Label quit_Label;
    Button yes_Button;
    Button no_Button;

    QuitDialog(Frame parent, boolean modal)
    {
        super(parent, "Exit", modal);
        setLayout(null);
        // The peer has to exist first so insets() gives real border sizes for the layout below.
        addNotify();
        resize(insets().left + insets().right + 260, insets().top + insets().bottom + 96);
        quit_Label = new Label("Do you really want to quit?", Label.CENTER);
        quit_Label.reshape(insets().left + 12, insets().top + 12, 236, 24);
        add(quit_Label);
        yes_Button = new Button("Yes");
        // Yes sits at x 60 and No at x 140, each 60 wide, which leaves a 20 pixel gap centred in
        // the 260 wide area.
        yes_Button.reshape(insets().left + 60, insets().top + 56, 60, 24);
        add(yes_Button);
        no_Button = new Button("No");
        no_Button.reshape(insets().left + 140, insets().top + 56, 60, 24);
        add(no_Button);
    }

    public boolean handleEvent(Event event)
    {
        if (event.target == yes_Button && event.id == Event.ACTION_EVENT)
        {
            hide();
            dispose();
            // 与关闭服务器窗口相同：停止服务并退出
            getParent().handleEvent(new Event(getParent(), Event.WINDOW_DESTROY, null));
            return true;
        }
        else if (event.id == Event.WINDOW_DESTROY || (event.target == no_Button && event.id == Event.ACTION_EVENT))
        {
            hide();
            dispose();
            return true;
        }
        // Anything else, such as key or focus events, falls through to the Dialog default.
        return super.handleEvent(event);
    }
}
