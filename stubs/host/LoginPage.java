/*
 * Stand-in for the web page that scripts chat.ChatLogin: it starts the applet in the AppletHost
 * stand-in, calls Login(name, room, ip) and prints the code, calls userList() of a second applet,
 * as another page would, and prints its entries, then destroys the first applet.
 *
 *   java -cp 'target/classes:target/lib/*' host.LoginPage CODE_BASE_FOLDER NAME ROOM IP
 */
package host;

import chat.ChatLogin;

public class LoginPage
{
    public static void main(String[] args) throws Exception
    {
        ChatLogin login = new ChatLogin();
        AppletHost page = new AppletHost(login, args[0]);
        Thread.sleep(500);   // the page's script runs once the page has loaded
        System.out.println(login.Login(args[1], args[2], args[3]));
        ChatLogin list = new ChatLogin();
        AppletHost listPage = new AppletHost(list, args[0]);
        for (String entry : list.userList())
            System.out.println(entry);
        login.stop();
        login.destroy();
        page.dispose();
        listPage.dispose();
        System.exit(0);
    }
}
