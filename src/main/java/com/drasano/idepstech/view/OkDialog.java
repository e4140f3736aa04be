/*
 * Shows a title and a message with an OK button that dismisses the dialog and then calls an
 * optional listener. Both constructors use the same layout. Only the four-argument one makes the
 * second text visible, underlines it as an address, and makes it open an email compose screen for
 * that address.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

public class OkDialog extends AbsDialog {
    private TextView tvTitle;
    private AutoWrapTextView tvContent;
    private TextView tvContent2;

    /**
     * Looks up tvContent2 but leaves it as the layout defines it; only the other constructor shows
     * it.
     */
    public OkDialog(Context context, String title, String content) {
        super(context, R.layout.view_dialog_no_connect);
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        tvTitle.setText(title);
        tvContent.setText(content);
        tvContent2 = findViewById(R.id.tv_content2);
    }

    /**
     * Replaces the message after construction; it does nothing if the view was not found.
     */
    public void setContent(String content) {
        if (tvContent != null) {
            tvContent.setText(content);
        }
    }


    public OkDialog(Context context, String title, String content, String address) {
        super(context, R.layout.view_dialog_no_connect);
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        tvTitle.setText(title);
        tvContent.setText(content);
        tvContent2 = findViewById(R.id.tv_content2);
        tvContent2.setVisibility(View.VISIBLE);
        tvContent2.setText(address);
        // ORs the underline flag into the existing paint flags, so flags already set are kept.
        tvContent2.getPaint().setFlags(tvContent2.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvContent2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendEmailTo(address);

            }
        });
    }
    /**
     * Optional; when it is null, OK only dismisses.
     */
    private onOkButtonClickListener okButtonClickListener;

    @Override
    protected void initView(Context context) {

        findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, so the listener runs after the dialog has closed.
                dismiss();
                if (okButtonClickListener != null) {
                    okButtonClickListener.onButtonClicked();
                }
            }
        });

    }


    public interface onOkButtonClickListener {
        public void onButtonClicked();
    }

    /**
     * 发送邮件
     */
    private void sendEmailTo(String email) {
        // Tries three ways to compose an email with an empty subject and body, each used only if
        // the previous startActivity throws. All three failing is swallowed, so the tap then does
        // nothing.
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            // SENDTO with a mailto URI targets apps that handle mail addresses; the address is
            // appended after "mailto:" as given, without encoding.
            emailIntent.setData(Uri.parse("mailto:"+email));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            emailIntent.putExtra(Intent.EXTRA_TEXT,"");
            getContext().startActivity(emailIntent);
        } catch (Exception e1) {
            try {
                Intent msg = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that accept mail messages,
                // with the address passed as the recipient list.
                msg.setType("message/rfc822");
                String[] tos = new String[] { email };
                msg.putExtra(Intent.EXTRA_EMAIL, tos);
                msg.putExtra(Intent.EXTRA_SUBJECT, "");
                msg.putExtra(Intent.EXTRA_TEXT, "");
                getContext().startActivity(Intent.createChooser(msg, "Select email application."));
            } catch (Exception e2) {
                try {
                    Intent msg = new Intent(Intent.ACTION_SEND);
                    String subject     = "";
                    String body        = "";
                    // The last attempt also puts the same address in CC and BCC.
                    String toEmails[]  = { email };
                    String ccEmails[]  = { email };
                    String bccEmails[] = { email };
                    msg.putExtra(Intent.EXTRA_EMAIL,       toEmails);
                    msg.putExtra(Intent.EXTRA_CC,          ccEmails);
                    msg.putExtra(Intent.EXTRA_BCC,         bccEmails);
                    msg.putExtra(Intent.EXTRA_TEXT,        body);
                    msg.putExtra(Intent.EXTRA_SUBJECT,     subject);
                    msg.setType("message/rfc822");
                    msg = Intent.createChooser(msg, "Choose Email Client");
                    getContext().startActivity(msg);
                } catch (Exception e3) {

                }
            }
        }

    }



    /**
     * Replaces any earlier listener; passing null makes OK only dismiss.
     */
    public void setOkButtonClickListener(onOkButtonClickListener listener) {
        this.okButtonClickListener = listener;
    }

}
