package com.fs.dev.im;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Asks the user to accept or reject a consent request. The dialog is not modal, so showing it
 * returns at once and the thread that received the request goes on. Accept answers 1 through the
 * callback; reject, or closing the dialog, answers 0. The dialog goes away after answering.
 */
public class MessageDialog extends Dialog implements ActionListener{
    private CallBackInterface callback;
    private InstantMessageEvent event;
    private Label messageLabel=new Label();
    private Button acceptButton=new Button("Accept");
    private Button rejectButton=new Button("Reject");

    public MessageDialog(Frame owner,CallBackInterface callback,InstantMessageEvent event){
        super(owner,false);
        this.callback=callback;
        this.event=event;
        setLayout(new BorderLayout());
        add(messageLabel,BorderLayout.CENTER);
        Panel buttons=new Panel();
        buttons.add(acceptButton);
        buttons.add(rejectButton);
        add(buttons,BorderLayout.SOUTH);
        acceptButton.addActionListener(this);
        rejectButton.addActionListener(this);
        addWindowListener(new WindowAdapter(){
            @Override
            public void windowClosing(WindowEvent e){
                reply(0);
            }
        });
    }

    @Override
    public void actionPerformed(ActionEvent e){
        reply((e.getSource()==acceptButton)?1:0);
    }

    private void reply(int answer){
        dispose();
        callback.notifyCallBack(answer,event);
    }

    public void showConfirmDialog(String message,String title){
        setTitle(title);
        messageLabel.setText(message);
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }
}
