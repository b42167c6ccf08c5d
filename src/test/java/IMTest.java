/*
 * Opens the IM window and logs it in as a fresh account. It then checks, through real AWT events,
 * that a message can be sent and one received, and that a consent dialog handles three answers.
 * Components are found in the tree by name or by button label. Clicks run on the event thread, so
 * each handler has finished by the time click returns.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.dev.im.Peer;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.junit.jupiter.api.Test;

/**
 * The AWT window driven through its named fields and buttons, against the XMPP server of
 * server/xmpp.sh; it needs a display (xvfb-run gives one).
 */
class IMTest{
    /** The component of that name, or the button of that label, inside c. */
    static Component find(Container c,String name){
        // Searches depth-first: each child is checked before its own children, and the first match
        // wins.
        for(Component child:c.getComponents()){
            // && binds tighter than ||, so a component matches by its name, or a Button matches by
            // its label; a null name fails the equals.
            if(name.equals(child.getName())||child instanceof Button&&name.equals(((Button)child).getLabel())){
                return child;
            }
            if(child instanceof Container){
                Component found=find((Container)child,name);
                if(found!=null){
                    return found;
                }
            }
        }
        return null;
    }

    static void click(Button button) throws Exception{
        // invokeAndWait runs the dispatch on the AWT event thread and blocks until the action
        // listeners have run.
        EventQueue.invokeAndWait(()->button.dispatchEvent(
            new ActionEvent(button,ActionEvent.ACTION_PERFORMED,button.getLabel())));
    }

    static Dialog dialog(String title) throws InterruptedException{
        // Polls every 50 ms for up to 5 s because the dialog appears asynchronously once the
        // request arrives; null means no showing dialog had exactly that title.
        long end=System.currentTimeMillis()+5000;
        while(System.currentTimeMillis()<end){
            for(Window w:Window.getWindows()){
                if(w instanceof Dialog&&w.isShowing()&&title.equals(((Dialog)w).getTitle())){
                    return (Dialog)w;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    void windowLogsInSendsReceivesAndAnswersConsent() throws Exception{
        try(Peer peer=new Peer("p");Peer account=new Peer("w")){
            // From here on only account's user name is used, for the window's own login.
            account.close();
            IM window=new IM();
            window.setVisible(true);
            ((TextField)find(window,"HostEdit")).setText(Peer.HOST);
            ((TextField)find(window,"UserEdit")).setText(account.user);
            ((TextField)find(window,"PasswordEdit")).setText(Peer.PASSWORD);
            click((Button)find(window,"LoginButton"));

            ((TextField)find(window,"FriendEdit")).setText(peer.user);
            ((TextField)find(window,"MessageEdit")).setText("from window");
            click((Button)find(window,"SendButton"));
            Message got=peer.next(0);
            assertNotNull(got);
            assertEquals("from window",got.getBody());

            peer.im.sendMessage(account.user,"to window");
            TextArea area=(TextArea)find(window,"TextArea1");
            assertTrue(Peer.await(()->area.getText().contains("says : to window"),5000),area.getText());

            for(String answer:new String[]{"Accept","Reject","close"}){
                // isAuthorize runs off the test thread, because the test thread has to find and
                // answer the dialog while that call waits for the reply.
                CompletableFuture<Boolean> reply=CompletableFuture.supplyAsync(()->{
                    try{
                        // The title carries the answer, so each round finds its own dialog and not
                        // one left over from an earlier round.
                        return peer.im.isAuthorize(account.user,"may I?","Consent "+answer);
                    }catch(Exception ex){
                        throw new IllegalStateException(ex);
                    }
                });
                Dialog dialog=dialog("Consent "+answer);
                assertNotNull(dialog);
                if(answer.equals("close")){
                    // WINDOW_CLOSING reaches MessageDialog's window listener, which answers 0, the
                    // same as Reject.
                    EventQueue.invokeAndWait(()->dialog.dispatchEvent(new WindowEvent(dialog,WindowEvent.WINDOW_CLOSING)));
                }else{
                    click((Button)find(dialog,answer));
                }
                // Only Accept sends 1, so only that round yields true; reply disposes the dialog
                // before calling back, which the next line checks.
                assertEquals(answer.equals("Accept"),reply.get(10,TimeUnit.SECONDS));
                assertFalse(dialog.isShowing());
            }
            click((Button)find(window,"LogoutButton"));
            window.dispose();
        }
    }
}
